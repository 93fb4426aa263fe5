/*
 * Maps single-byte change codes to constants: ADD 1, DEL 2, UPDATE 3, DEFAULT 0. getEnum returns
 * the matching constant or null, and checkHandler reports whether a code is known. Both treat a
 * null code as unknown.
 */
package kd.bos.permission.cache.enums;

import kd.sdk.annotation.SdkInternal;

/**
 * 权限服务模块数据变更通知枚举类
 *
 */
@Deprecated
@SdkInternal
public enum EnumsDataChangeType {
	
	/**
	 * 新增
	 */
	ADD((byte)1),
	
	/**
	 * 删除
	 */
	DEL((byte)2),
	
	/**
	 * 更新
	 */
	UPDATE((byte)3),
	
	/**
	 * 默认
	 */
	DEFAULT((byte)0);
	
	private Byte type;

	EnumsDataChangeType(Byte type) {
	      this.type = type;
	}
	
	public static EnumsDataChangeType getEnum(Byte type) {
		if (null == type) return null;
		for(EnumsDataChangeType one: EnumsDataChangeType.values()){
			// equals compares boxed Byte values, so a passed (byte)3 matches UPDATE.
			if(one.getType().equals(type))
				return one;
        }
        return null;
    }
	
	public static boolean checkHandler(Byte type) {
		if (null == type) return false;
		for(EnumsDataChangeType one: EnumsDataChangeType.values()){
			if(one.getType().equals(type))
				return true;
        }
        return false;
    }
	
	public Byte getType() {
	      return type;
	  }
	  
}
