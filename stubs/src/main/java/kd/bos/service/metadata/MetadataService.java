/*
 * Stand-in for the host's metadata service: the metadata of a form's operation, as JSON text.
 */
package kd.bos.service.metadata;

import kd.bos.metadata.form.FormMeta;

public class MetadataService {

    public String loadEntityOperationMeta(String formId, String operateKey) {
        return FormMeta.obj(FormMeta.get(formId).getOperations(), operateKey).toJSONString();
    }
}
