/*
 * Parses an XML resource description with Android's pull parser, handling one event per loop pass
 * until the end of the document. A "VCOM" start tag creates the ResDescription, and later start
 * tags fill its fields from their element text. "bodLists" starts the resource list, each
 * "bodList" element builds one VcomResourse that is appended at its end tag, and tag names match
 * without regard to case. Progress and failures are logged, errors are rethrown as DataParseError,
 * and the stream is closed in finally.
 */
package com.obteria.macyandlarry.parser;

import android.util.Xml;

import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ResDescriptionParser implements Parser{
	
	public ResDescription parseResDescription(String resDes) throws DataParseError {
		ResDescription resDescription = null;
		
		InputStream inputStream = null;
		try {
			LogUtil.i("xml解析开始");
			// The string is wrapped as a byte stream so the pull parser can read it with the UTF-8
			// encoding set on the next lines.
			inputStream = new ByteArrayInputStream(resDes.getBytes());
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(inputStream, "UTF-8");
			int eventType = pullParser.getEventType();
			VcomResourse resourse = null;
			// Each pass handles the current event and then calls next(). Inside the START_TAG
			// branch, nextText leaves the parser on that element's end tag, so next() steps past
			// it and the switch never sees the END_TAG of a text field.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for text and document events, but only the START_TAG and END_TAG
				// cases use it, and it is set for both.
				String name = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (name.equalsIgnoreCase("VCOM")) {
						resDescription = new ResDescription();
					} else if(resDescription != null){
						// errorCode and errorMessage are matched but not stored. Their text then
						// arrives as ordinary TEXT events, which the switch ignores.
						if (name.equalsIgnoreCase("errorCode")) {
						} else if (name.equalsIgnoreCase("errorMessage")) {
						} else if (name.equalsIgnoreCase("RCode")) {
							resDescription.RCode = pullParser.nextText();
						} else if (name.equalsIgnoreCase("RTitle")) {
							resDescription.RTitle = pullParser.nextText();
						} else if (name.equalsIgnoreCase("RKsId")) {
							resDescription.RKsId = pullParser.nextText();
						} else if (name.equalsIgnoreCase("RDesc")) {
							resDescription.RDesc = pullParser.nextText();
						} else if (name.equalsIgnoreCase("RAuthor")) {
							resDescription.RAuthor = pullParser.nextText();
						} else if (name.equalsIgnoreCase("RPublisher")) {
							resDescription.RPublisher = pullParser.nextText();
						} else if (name.equalsIgnoreCase("jiangShiName")) {
							resDescription.jiangShiName = pullParser.nextText();
						} else if (name.equalsIgnoreCase("RTypecode")) {
							resDescription.RTypecode = pullParser.nextText();
						} else if (name.equalsIgnoreCase("RFormatMark")) {
							resDescription.RFormatMark = pullParser.nextText();
						} else if (name.equalsIgnoreCase("RSize")) {
							resDescription.RSize = pullParser.nextText();
						} else if (name.equalsIgnoreCase("RCreatedate")) {
							resDescription.RCreatedate = pullParser.nextText();
						} else if (name.equalsIgnoreCase("imagePic")) {
							resDescription.imagePic = pullParser.nextText();
						} else if (name.equalsIgnoreCase("feiType")) {
							resDescription.feiType = pullParser.nextText();
						} else if (name.equalsIgnoreCase("feiNumber")) {
							resDescription.feiNumber = pullParser.nextText();
						} else if (name.equalsIgnoreCase("downNumber")) {
							resDescription.downNumber = pullParser.nextText();
						} else if (name.equalsIgnoreCase("houseNumber")) {
							resDescription.houseNumber = pullParser.nextText();
						} else if (name.equalsIgnoreCase("recommendNumber")) {
							resDescription.recommendNumber = pullParser.nextText();
						} else if (name.equalsIgnoreCase("rsflag")) {
							resDescription.rsflag = pullParser.nextText();
						} else if (name.equalsIgnoreCase("lianXi")) {
							resDescription.lianXi = pullParser.nextText();
						} else if (name.equalsIgnoreCase("jiangYi")) {
							resDescription.jiangYi = pullParser.nextText();
						} else if (name.equalsIgnoreCase("bodLists")) {
							resDescription.res_list = new ArrayList<VcomResourse>();
						} else if (name.equalsIgnoreCase("bodList")) {
							// resourse holds the item being built between its bodList start and
							// end tags; the file_*, start_time, end_time and path tags fill that
							// current item.
							resourse = new VcomResourse();
						} else if (name.equalsIgnoreCase("file_id")) {
							resourse.file_id = pullParser.nextText();
						} else if (name.equalsIgnoreCase("file_name")) {
							resourse.file_name = pullParser.nextText();
						} else if (name.equalsIgnoreCase("file_type")) {
							resourse.file_type = pullParser.nextText();
						} else if (name.equalsIgnoreCase("start_time")) {
							resourse.start_time = pullParser.nextText();
						} else if (name.equalsIgnoreCase("end_time")) {
							resourse.end_time = pullParser.nextText();
						} else if (name.equalsIgnoreCase("path")) {
							resourse.path = pullParser.nextText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// The finished item is appended only when a list exists; otherwise it stays in
					// resourse until the next bodList replaces it.
					if (name.equalsIgnoreCase("bodList")) {
						if(resDescription.res_list != null){
							resDescription.res_list.add(resourse);
							resourse = null;
						}
					}
					break;
				}
				eventType = pullParser.next();
			}

			LogUtil.i("xml解析完毕");
			// Returning from inside the try still runs finally, so the stream is closed on success
			// as well as on failure.
			return resDescription;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("xml解析出错");
			throw new DataParseError(e);
		}finally{
			// A close error is only logged, so it never replaces the returned result or a
			// DataParseError already being thrown.
			try{
				if(inputStream != null){
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e("xml解析出错");
			}
		}
	}

	@Override
	public Object parse(String response) throws DataParseError {
		return parseResDescription(response);
	}
}
