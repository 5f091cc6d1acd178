/*
 * Runs blocking queries against the cloud resource service. Each method fills a VcomApi with a URL
 * taken from a string resource plus its query parameters. It wraps that VcomApi in an anonymous
 * CloudRequest together with a fresh RequestFuture and a parser for the expected entity, and
 * returns whatever getResult yields. The calling thread waits for the whole network round trip.
 * Failures reach the caller as VolleyError types mapped by CloudRequest.
 */
package com.obteria.macyandlarry.api.cloud;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.parser.CloudResourceResultParser;
import com.obteria.macyandlarry.api.parser.CourseDirectoryListParser;
import com.obteria.macyandlarry.api.parser.CourseVersionResultParser;
import com.obteria.macyandlarry.api.parser.FileInfoParser;
import com.obteria.macyandlarry.entity.CloudResourceResult;
import com.obteria.macyandlarry.entity.CourseDirectoryEntity;
import com.obteria.macyandlarry.entity.CourseVersionEntity;
import com.obteria.macyandlarry.entity.CourseVersionResult;
import com.obteria.macyandlarry.entity.FileInfo;
import com.valrivel.common.http.VcomApi;

import java.util.List;

public class CloudApi extends BaseApi {

    /**
     * Sends kscode, place, paging and noForder unchanged, and always adds the teacher number from
     * BaseApi alongside them.
     */
    public static CloudResourceResult queryFileList(String kscode, int place, int pageSize, int pageIndex, int noForder) throws VolleyError {
        VcomApi temp = new VcomApi(getCloudUrl(R.string.url_get_filelist));
        temp.addParams("kscode", kscode);
        temp.addParams("place", place);
        temp.addParams("pagesize", pageSize);
        temp.addParams("pageindex", pageIndex);
        temp.addParams("teachernumber", getTeacherNumber());
        temp.addParams("noforder", noForder);
        RequestFuture future = RequestFuture.newFuture();
        // The empty braces create an anonymous subclass, which is needed because CloudRequest is
        // abstract; every method in this class repeats the pattern.
        CloudRequest<CloudResourceResult> request = new CloudRequest<CloudResourceResult>(applicationContext, temp, future, new CloudResourceResultParser()) {
        };
        return (CloudResourceResult) request.getResult();
    }

    /**
     * Sends the five codes of the given course version as section, grade, volume, subject and
     * versions, so entity must be non-null or reading its first field throws NullPointerException.
     */
    public static List<CourseDirectoryEntity> queryCourseDirectory(CourseVersionEntity entity, int listType) throws VolleyError {

        VcomApi temp = new VcomApi(getCloudUrl(R.string.url_bace_content));
        temp.addParams("section", entity.studyStageCode);
        temp.addParams("grade", entity.gradeCode);
        temp.addParams("volume", entity.termCode);
        temp.addParams("subject", entity.subjectCode);
        temp.addParams("versions", entity.versionCode);
        temp.addParams("listType", listType);
        temp.addParams("rxiu", "");
        RequestFuture future = RequestFuture.newFuture();
        CloudRequest<List<CourseDirectoryEntity>> request = new CloudRequest<List<CourseDirectoryEntity>>(applicationContext, temp, future, new CourseDirectoryListParser()) {
        };
        return (List<CourseDirectoryEntity>) request.getResult();
    }

    public static CourseVersionResult queryCourseVersions() throws VolleyError {
        // This is the only query that uses getQueryUrl instead of getCloudUrl; it identifies the
        // user by teacher number under the username key.
        VcomApi temp = new VcomApi(getQueryUrl(R.string.url_query_version));
        temp.addParams("reqEncoding", "UTF8");
        temp.addParams("queryType", "byUser");
        temp.addParams("username", BaseApi.getTeacherNumber());
        temp.addParams("jsoncallback", "");
        RequestFuture future = RequestFuture.newFuture();
        CloudRequest<CourseVersionResult> request = new CloudRequest<CourseVersionResult>(applicationContext, temp, future, new CourseVersionResultParser()) {
        };
        return (CourseVersionResult) request.getResult();
    }

    /**
     * 按 rcode 获取播放文件信息
     */
    public static FileInfo getMultiplePlayFile(String ids) throws VolleyError {
        VcomApi temp = new VcomApi(getCloudUrl(R.string.url_do_mutipleplay));
        temp.addParams("rcode", ids);
        temp.addParams("userName", BaseApi.getTeacherNumber());
        // filterType 2 and ct 0 are fixed, and the same values are sent by getNPlayFile and
        // ResourceRequest.
        temp.addParams("filterType", 2);
        temp.addParams("ct", 0);
        temp.addParams("areaId", getAreaId());
        // The current time in milliseconds makes the query string differ between calls made at
        // different moments.
        temp.addParams("t", System.currentTimeMillis());
        RequestFuture future = RequestFuture.newFuture();
        CloudRequest<FileInfo> request = new CloudRequest<FileInfo>(applicationContext, temp, future, new FileInfoParser() ) {
        };
        return (FileInfo) request.getResult();
    }

    /**
     * 按 ids 获取播放文件信息
     */
    public static FileInfo getNPlayFile(String ids) throws VolleyError {

        // Differs from getMultiplePlayFile only in its URL and keys: ids, teachernumber and
        // requestType mobile take the place of rcode, userName and filterType. Both parse with
        // FileInfoParser.
        VcomApi temp = new VcomApi(getCloudUrl(R.string.url_nplay_file));
        temp.addParams("ids", ids);
        temp.addParams("teachernumber", BaseApi.getTeacherNumber());
        temp.addParams("requestType", "mobile");
        temp.addParams("ct", 0);
        temp.addParams("areaId", getAreaId());
        temp.addParams("t", System.currentTimeMillis());
        RequestFuture future = RequestFuture.newFuture();
        CloudRequest<FileInfo> request = new CloudRequest<FileInfo>(applicationContext, temp, future, new FileInfoParser() ) {
        };
        return (FileInfo) request.getResult();
    }
}
