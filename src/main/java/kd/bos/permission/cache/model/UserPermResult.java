/*
 * Pairs a nested permission map with a remaining expiry count. Until they are set, the map is null
 * and the count is zero. Unlike the other models in this package, it does not implement
 * Serializable.
 */
package kd.bos.permission.cache.model;

import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserPermResult {
    private Map<String, Map<String, Set<String>>> userPermInfoMap = null;
    private int remainExpireTime = 0;
	public Map<String, Map<String, Set<String>>> getUserPermInfoMap() {
		return userPermInfoMap;
	}
	public void setUserPermInfoMap(Map<String, Map<String, Set<String>>> userPermInfoMap) {
		this.userPermInfoMap = userPermInfoMap;
	}
	public int getRemainExpireTime() {
		return remainExpireTime;
	}
	public void setRemainExpireTime(int remainExpireTime) {
		this.remainExpireTime = remainExpireTime;
	}
    
}
