/*
 * Pairs each rule configuration type code, "1" for USER and "2" for CUSTOM, with a description
 * loaded through MultiLangEnumBridge.
 */
package kd.bos.permission.cache.enums;

import kd.bos.permission.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkInternal;

/**
 * 模型属性规则配置类型枚举
 *
 */
@SdkInternal
public enum GrpUsrRuleConfTypeEnum {
	
	/**
	 * 按人员属性配置
	 */
	USER("1", new MultiLangEnumBridge("按人员属性配置", "GrpUsrRuleConfTypeEnum_0", "bos-permission-cache").loadKDString()),
	
	/**
	 * 自定义配置
	 */
	CUSTOM("2", new MultiLangEnumBridge("自定义配置","GrpUsrRuleConfTypeEnum_1", "bos-permission-cache").loadKDString());
	
	private String type;
	
	/**
	 * The text is loaded once, when the constant is created.
	 */
	private String desc;
	
	private GrpUsrRuleConfTypeEnum(String type, String desc) {
		this.type = type;
		this.desc = desc;
	}
	
	public String getType() {
		return this.type;
	}

	public String getDesc() {
		return this.desc;
	}
	
}
