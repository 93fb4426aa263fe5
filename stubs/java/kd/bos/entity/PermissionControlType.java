// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

// How an entity is permission-controlled: the dimension (DIM_ORG, DIM_NULL, or a dimension entity)
// and the fields carrying it. Read from the metadata file or from t_meta_entity as JSON.
public class PermissionControlType {
    private String dimension;
    private String dataDimensionField;
    private String dataAssistDimensionField;
    private boolean controlFunction;
    private Boolean forbidDataPerm;
    private List<String> publishApps = new ArrayList<>();
    private boolean emptyObject;

    public String getDimension() {
        return dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public String getDataAssistDimensionField() {
        return dataAssistDimensionField;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    public Boolean isForbidDataPerm() {
        return forbidDataPerm;
    }

    public List<String> getPublishApps() {
        return publishApps;
    }

    public boolean isEmptyObject() {
        return emptyObject;
    }

    public void setEmptyObject(boolean emptyObject) {
        this.emptyObject = emptyObject;
    }
}
