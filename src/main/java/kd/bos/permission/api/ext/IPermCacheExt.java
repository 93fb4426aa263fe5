package kd.bos.permission.api.ext;

import java.util.List;

import kd.sdk.annotation.SdkInternal;

/**
 * Extension point: lets other products add cache types and entity metadata that the permission
 * cache clears with its own.
 */
@SdkInternal
public interface IPermCacheExt {

    List<String> registerCacheTypeList();

    List<String> registerMetaDataList();
}
