/*
 * Stand-in for the maker's unsaved-changes helper: asks whether to leave without saving, naming the
 * changes; the answer goes to the plug-in under the callback id.
 */
package kd.sit.sitbp.business.datachanged;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizChangedHelper {

    public static void showConfirm(AbstractFormPlugin plugin, String changeDesc, String callBackId, String customValue) {
        plugin.getView().showConfirm("检测到您有更改内容，是否不保存直接退出？", changeDesc, MessageBoxOptions.YesNo, ConfirmTypes.Default,
            new ConfirmCallBackListener(callBackId, plugin), null, customValue);
    }
}
