/*
 * Groups shared string constants (field keys, punctuation that includes full-width Chinese marks,
 * and one-character status and enable codes) with five static getters. Each getter calls
 * ResManager.loadKDString with a default text, a resource key and a project name, so the message
 * is looked up on every call instead of once when the interface is initialised.
 */
package kd.bos.permission.cache.constant;

import kd.bos.dataentity.resource.ResManager;

public interface NormalConst {
	  public static final String ID = "id";
	  public static final String NUMBER = "number";
	  public static final String NAME = "name";
	  public static final String STATUS = "status";
	  public static final String ENABLE = "enable";
	  public static final String CREATOR = "creator";
	  public static final String CREATETIME = "createtime";
	  public static final String MODIFIER = "modifier";
	  public static final String MODIFYTIME = "modifytime";
	  public static final String F_NAME = "fname";
	  public static final String F_NUMBER = "fnumber";
	  public static final String ID_SUFFIX = "_id";
	  /**
	   * Equals POINT followed by ID, giving ".id".
	   */
	  public static final String ID_POINT_SUFFIX = ".id";
	  /**
	   * If passed to String.split this must be escaped, because a bare "." in a regular expression
	   * matches any character.
	   */
	  public static final String POINT = ".";
	  public static final String SEMICOLON = ";";
	  public static final String SEMICOLON_CHINESE = "；";
	  public static final String CHINESE_COLON = "：";
	  public static final String COMMA = ",";
	  public static final String PERIOD = "。";
	  public static final String MOUSE = "@";
	  public static final String DOLLAR = "$";
	  public static final String UNDERLINE = "_";
	  public static final String DH = "、";
	  public static final String CHINESE_LEFT_KH = "（";
	  public static final String CHINESE_RIGHT_KH = "）";
	  
	  /**
	   * Status and enable codes are one-character strings, so compare them with equals:
	   * "C".equals(value) works, while a char or numeric comparison does not.
	   */
	  public static final String STATUS_DRAFT = "A";
	  public static final String STATUS_SUBMIT = "B";
	  public static final String STATUS_AUDIT = "C";
	  public static final String ABLE_DISABLE = "0";
	  public static final String ABLE_ENABLE = "1";
	  public static final String BOS_SERVICEHELPER = "bos-servicehelper";

	  /**
	   * The getters use the resource keys NormalConst_0 to NormalConst_4 in order, and each passes
	   * the literal project name that BOS_SERVICEHELPER also holds.
	   */
	  public static String getINFO_DEL() { return ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "NormalConst_0", "bos-servicehelper", new Object[0]); } 
	  public static String getINFO_ENABLE() { return ResManager.loadKDString("启用成功", "NormalConst_1", "bos-servicehelper", new Object[0]); } 
	  public static String getINFO_DISABLE() { return ResManager.loadKDString("禁用成功", "NormalConst_2", "bos-servicehelper", new Object[0]); } 
	  public static String getINFO_ALREADY_DISABLE() { return ResManager.loadKDString("数据未启用，不能禁用。", "NormalConst_3", "bos-servicehelper", new Object[0]); } 
	  public static String getINFO_ALREADY_ENABLE() { return ResManager.loadKDString("数据未禁用，不能启用。", "NormalConst_4", "bos-servicehelper", new Object[0]); }
	}
