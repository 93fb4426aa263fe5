package kd.bos.permission.api.ext;

import java.util.Set;

import kd.bos.permission.model.perm.req.permctrltype.GetSuitableDimTypeReq;
import kd.bos.permission.model.perm.req.permctrltype.GetTreeShowFormCtrlTypeReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetSuitableDimTypeResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetTreeShowFormCtrlTypeResp;
import kd.sdk.annotation.SdkInternal;

/**
 * Extension point: permission control types (dimensions) that another product resolves itself.
 */
@SdkInternal
public interface IPermCtrlTypeExt {

    /**
     * The dimensions this extension answers for.
     */
    Set<String> getExtIdentitySet();

    GetSuitableDimTypeResp getSuitableDimType(GetSuitableDimTypeReq req);

    GetTreeShowFormCtrlTypeResp getTreeShowFormCtrlType(GetTreeShowFormCtrlTypeReq req);
}
