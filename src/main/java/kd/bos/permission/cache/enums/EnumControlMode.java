package kd.bos.permission.cache.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 控制方式
 */
@Deprecated
@SdkInternal
public enum EnumControlMode {
	
	FORBID_VIEW("10"),

	FORBID_EDIT("20");
	
	private String controlMode;

	/**
	 * Instantiates a new control mode.
	 *
	 * @param controlMode the control mode code
	 */
	EnumControlMode(String controlMode) {
	      this.controlMode = controlMode;
	}
	
	/**
	 * Gets the enum.
	 *
	 * @param controlMode the control mode code
	 * @return the enum, or null if not found
	 */
	public static EnumControlMode getEnum(String controlMode) {
		// A null or empty code returns null without scanning the constants.
		if (StringUtils.isEmpty(controlMode)) return null;
		for(EnumControlMode one: EnumControlMode.values()){
			// The match is exact and case-sensitive, so only "10" or "20" resolves. Any other code
			// falls through to null.
			if(one.getControlMode().equals(controlMode))
				return one;
        }
        return null;
    }
	
	/**
	 * Gets the control mode code.
	 *
	 * @return the control mode code
	 */
	public String getControlMode() {
	      return controlMode;
	}
	  
}
