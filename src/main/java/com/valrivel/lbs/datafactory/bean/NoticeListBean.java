package com.valrivel.lbs.datafactory.bean;

/**
 * 公告列表 (its reply is not read anywhere)
 */
public class NoticeListBean {
}
