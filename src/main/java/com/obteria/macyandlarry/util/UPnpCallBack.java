/*
 * Receives TeachHelper notifications, turns their JSON or numeric payloads into entities and
 * republishes each as a PCEventEntity on the default EventBus, tagged with a type code: 0 PPT open
 * result, 1 display point, 2 server found, 3 server removed, 4 page index, 5 login status, 6
 * upload progress, 8 invocation failure. Found and removed servers also update devicesList, which
 * UPNPManagerUtil exposes to screens and clears on stop. A JSONException only prints a stack
 * trace, so a malformed payload posts no event.
 */
package com.obteria.macyandlarry.util;

import com.obteria.macyandlarry.entity.DeviceEntity;
import com.obteria.macyandlarry.entity.PCEventEntity;
import com.obteria.macyandlarry.entity.PPTControlRet;
import com.valrivel.teachHelper.HelperCallBackInterface;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPnpCallBack implements HelperCallBackInterface {
	/**
	 * 存储发现的综合连接设备
	 */
	public List<DeviceEntity> devicesList = new ArrayList<DeviceEntity>();
	/**
	 * 功能：发现服务器，加入设备列表并发送事件<p>
	 * 返回:无<p>
	 * @param  server  设备的信息，json格式,{"uuid":"", "name":"", "ip":""}
	 */
	@Override
	public void serverFoundNotify(String server)
	{
		log("serverFoundNotify ret=" + server);
		JSONObject json;
		try {
			json = new JSONObject(server);
			String uuid = json.getString("uuid");
			String name = json.getString("name");
			String ip = json.getString("ip");
			log(" server uuid = " + uuid );
			DeviceEntity offData = new DeviceEntity();
			offData.setName(name);
			offData.setIp(ip);
			offData.setUuid(uuid);
			// addDevice ignores a uuid already listed, yet the found event below is still posted
			// for it.
			addDevice(offData);
			PCEventEntity ent = new PCEventEntity(2,offData);
			EventBus.getDefault().post(ent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	};
	/**
	 * 功能：表示设备被删除<p>
	 * 返回:无<p>
	 * @param  server  设备的信息，json格式,{"uuid":""}
	 */
	@Override
	public void serverDeleteNotify(String server)
	{
		log("serverDeleteNotify del server="+server);
		JSONObject json;
		try {
			json = new JSONObject(server);
			String uuid = json.getString("uuid");
			log(" server uuid = " + uuid );
			// Only the first entry with the uuid is removed and announced; an unknown uuid posts
			// nothing.
			for( DeviceEntity offData : this.devicesList)
			{
				if(offData.getUuid().equals(uuid))
				{
					this.delDevice(offData);
					log("delete device succ");
					PCEventEntity ent = new PCEventEntity(3,uuid);
					EventBus.getDefault().post(ent);
					// Leaving the loop right after removal is required, as continuing to iterate
					// the modified ArrayList would throw ConcurrentModificationException.
					break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	};
	/**
	 * 功能：打开PPT返回的内容<p>
	 * 返回:无<p>
	 * <strong>返回内容：</strong><p>
	 * &nbsp&nbsp  {<p>
	 * &nbsp&nbsp &nbsp&nbsp&nbsp code：状态码<p>
	 * &nbsp&nbsp &nbsp&nbsp&nbsp message：返回的信息<p>
	 * &nbsp&nbsp &nbsp&nbsp count：总页数<p>
	 * &nbsp&nbsp &nbsp&nbsp content:[]<p>
	 * &nbsp&nbsp  } <p>
	 * @param  openPPTRet 返回json结构体
	 */
	@Override
	public void openPPTRetNotify(String openPPTRet)
	{
		log("openPPTRetNotify: openPPTRet =" + openPPTRet);
		// Null or empty payloads return before parsing and post no event.
		if(openPPTRet == null || (openPPTRet.length() == 0))
		{
			return;
		}
		try {
			PPTControlRet pptRet = new PPTControlRet();
			JSONObject jsonObject = new JSONObject(openPPTRet);
			pptRet.setCode(jsonObject.getInt("code"));
			pptRet.setMessage(jsonObject.getString("message"));
			pptRet.setCount(jsonObject.getInt("count"));
			JSONArray array = jsonObject.getJSONArray("content");
			List<String> list = new ArrayList<String>();
			// The "content" strings are copied in order; a missing code, message, count or content
			// key throws JSONException and drops the whole result.
			for(int i = 0; i < array.length(); i++)
			{
				list.add(new String(array.getString(i)));
			}
			pptRet.setData(list);
			PCEventEntity ent = new PCEventEntity(0,pptRet);
			EventBus.getDefault().post(ent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	};
	/**
	 * 功能：通知PPT的当前页面<p>
	 * 返回:无<p>
	 * @param  index  PPT页码
	 */
	@Override
	public void PPTIndexNotify(int index)
	{
		log("PPTIndexNotify index="+index);
		PCEventEntity ent = new PCEventEntity(4,Integer.valueOf(index));
		EventBus.getDefault().post(ent);
	};
	/**
	 * 功能：服务器通知显示坐标<p>
	 * 返回:无<p>
	 * @param  x  x坐标
	 * @param  y  y坐标
	 */
	@Override
	public void serverDisplayNotify(int x,int y)
	{
		log("serverDisplayNotify display x="+x+", y="+y);
		// Coordinates travel as one "x:y" string, e.g. x=120 and y=45 give "120:45".
		PCEventEntity ent = new PCEventEntity(1,x+":"+y);
		EventBus.getDefault().post(ent);
	};
	/**
	 * 功能：传送文件的百分比<p>
	 * 返回:无<p>
	 * @param  index  文件索引
	 * @param  percent   百分比
	 */
	@Override
	public void uploadFileNotify(int index, int percent) {
		log(" uploadFileNotify channel = " + index  + "| progress: " + percent);
		// Progress is packed as "index:percent", e.g. index 1 at 75 percent gives "1:75".
		String ret = index + ":"+ percent;
		PCEventEntity ent = new PCEventEntity(6,ret);
		EventBus.getDefault().post(ent);
	}

	@Override
	public void InvokeFailNotify() {
		log("InvokeFailNotify callback...");
		PCEventEntity ent = new PCEventEntity(8,"");
		EventBus.getDefault().post(ent);
	}

	@Override
	public void loginStatusNotify(String ret) {
		try {
			LogUtil.i("login: " + ret);
			JSONObject jsonObject = new JSONObject(ret);
			int code = jsonObject.getInt("code");
			String message = jsonObject.getString("message");
			PCEventEntity ent = new PCEventEntity(5,code,message);
			EventBus.getDefault().post(ent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deduplicates by uuid and keeps the first entry, so a later report of the same uuid with a
	 * new name or ip does not update it.
	 */
	private void addDevice(DeviceEntity device)
	{
		for(DeviceEntity entity:this.devicesList)
		{
			if(device.getUuid().equals(entity.getUuid()))
			{
				this.log("device is exist!");
				return;
			}
		}
		this.devicesList.add(device);
	}
	/**
	 * Removes by uuid match rather than object identity; the break ends iteration right after the
	 * list changes.
	 */
	private void delDevice(DeviceEntity device)
	{
		for(DeviceEntity entity: this.devicesList)
		{
			if(device.getUuid().equals(entity.getUuid()))
			{
				devicesList.remove(entity);
				log("device delete ok!");
				break;
			}
		}
	}
	private void log(String msg)
	{
		System.out.println(msg);
	}
}
