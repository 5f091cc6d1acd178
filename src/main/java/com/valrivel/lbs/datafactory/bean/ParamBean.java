package com.valrivel.lbs.datafactory.bean;

/**
 * 卡参数 (its reply is not read anywhere)
 */
public class ParamBean {
}
