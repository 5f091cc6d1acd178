/*
 * Builds a ResDescription from an XML stream by walking pull-parser events once, from the start of
 * the document to its end. Fields are filled only after a VCOM start tag has created the result
 * object. Each bodList element becomes a VcomResourse, which is added to res_list when its end tag
 * arrives; that list exists only if a bodLists tag came earlier. The stream is closed in the
 * finally block, and on a parse error the method logs it and returns what was filled so far. JSON
 * input yields null.
 */
package com.obteria.macyandlarry.convert;

import android.util.Xml;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.util.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ResDescriptionXmlParser extends BaseParser {

	@Override
	public ApplicationEntity parseStream(InputStream stream) {
		// Stream input is read as XML; the ResDescription result goes back through the
		// ApplicationEntity return type.
		return parseXml(stream);
	}

	@Override
	public ApplicationEntity parse(JSONObject obj) {
		return parseJsonObject(obj);
	}
	
	/**
	 * 解析xml,得到ResDescription信息
	 */
	public ResDescription parseXml(InputStream iS) {
		ResDescription resDescription = null;
		// A new parser is created on each call, so no parse state is kept between calls.
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			LogUtil.i("xml解析开始");
			// The input is read as UTF-8.
			xmlPullParser.setInput(iS, "UTF-8");
			int event = xmlPullParser.getEventType();
			// Holds the bodList entry being filled; it lives across loop passes so its child tags
			// can set fields until the closing bodList tag adds it to the list.
			VcomResourse ren = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				// The name is only compared inside the START_TAG and END_TAG cases, where the
				// parser reports a tag name.
				String nodeName = xmlPullParser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					// A VCOM tag starts a new result, and a second VCOM tag replaces the earlier
					// one; any tag before it is skipped by the null check below.
					if (nodeName.equalsIgnoreCase("VCOM")) {
						resDescription = new ResDescription();
					} else if (resDescription != null) {
						// These two tags are matched only so that none of the later branches runs
						// for them.
						if (nodeName.equalsIgnoreCase("errorCode")
								|| nodeName.equalsIgnoreCase("errorMessage")) {
							// 错误节点不处理
						} else if (nodeName.equalsIgnoreCase("RCode")) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the next() call below moves past the whole element.
							resDescription.RCode = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("RTitle")) {
							resDescription.RTitle = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("RKsId")) {
							resDescription.RKsId = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("RDesc")) {
							resDescription.RDesc = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("RAuthor")) {
							resDescription.RAuthor = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("RPublisher")) {
							resDescription.RPublisher = xmlPullParser
									.nextText();
						} else if (nodeName.equalsIgnoreCase("jiangShiName")) {
							resDescription.jiangShiName = xmlPullParser
									.nextText();
						} else if (nodeName.equalsIgnoreCase("RTypecode")) {
							resDescription.RTypecode = xmlPullParser
									.nextText();
						} else if (nodeName.equalsIgnoreCase("RFormatMark")) {
							resDescription.RFormatMark = xmlPullParser
									.nextText();
						} else if (nodeName.equalsIgnoreCase("RSize")) {
							resDescription.RSize = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("RCreatedate")) {
							resDescription.RCreatedate = xmlPullParser
									.nextText();
						} else if (nodeName.equalsIgnoreCase("imagePic")) {
							resDescription.imagePic = xmlPullParser.nextText();
						} else if(nodeName.equalsIgnoreCase("feiType")){
							resDescription.feiType = xmlPullParser.nextText();
						} else if(nodeName.equalsIgnoreCase("feiNumber")){
							resDescription.feiNumber = xmlPullParser.nextText();
						} else if(nodeName.equalsIgnoreCase("downNumber")){
							resDescription.downNumber = xmlPullParser.nextText();
						} else if(nodeName.equalsIgnoreCase("houseNumber")){
							resDescription.houseNumber = xmlPullParser.nextText();
						} else if(nodeName.equalsIgnoreCase("recommendNumber")){
							resDescription.recommendNumber = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("rsflag")) {
							resDescription.rsflag = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("lianXi")) {
							resDescription.lianXi = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("jiangYi")) {
							resDescription.jiangYi = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("bodLists")) {
							// Creates the list that closing bodList tags append to; without this
							// tag, entries are not collected.
							resDescription.res_list = new ArrayList<VcomResourse>();
						} else if (nodeName.equalsIgnoreCase("bodList")) {
							// Each bodList starts a fresh entry, which the following file_* and
							// path tags fill.
							ren = new VcomResourse();
						} else if (nodeName.equalsIgnoreCase("file_id")) {
							ren.file_id = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("file_name")) {
							ren.file_name = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("file_type")) {
							ren.file_type = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("start_time")) {
							ren.start_time = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("end_time")) {
							ren.end_time = xmlPullParser.nextText();
						} else if (nodeName.equalsIgnoreCase("path")) {
							ren.path = xmlPullParser.nextText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// On the closing bodList tag the finished entry is appended and cleared, so
					// the next bodList cannot overwrite it.
					if (nodeName.equalsIgnoreCase("bodList")) {
						if (resDescription.res_list != null) {
							resDescription.res_list.add(ren);
							ren = null;
						}
					}
					break;
				}
				event = xmlPullParser.next(); // 获取下一个触发事件
			}
		} catch (Exception e) {
			// For example, XML that breaks after RTitle yields an object with only RCode and
			// RTitle set.
			e.printStackTrace();
			LogUtil.e("xml解析出错");
		} finally {
			try {
				// The stream is closed here, so callers cannot read it again after parsing.
				iS.close();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e("xml解析出错");
			}
		}
		LogUtil.i("xml解析完毕");
		// Null when no VCOM tag was seen.
		return resDescription;
	}

	public ResDescription parseJsonObject(JSONObject root) {
		return null;
	}
}
