/*
 * Part of the host stand-in: the control a page builds for a control type of the metadata, or for a field.
 */
package kd.bos.mvc.form;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.BillList;

public class ControlTypes {

    public static Control create(String type) {
        switch (type == null ? "" : type) {
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "panel":
                return new Container();
            case "billlist":
                return new BillList();
            case "advcontainer":
                return new AdvContainer();
            case "image":
                return new Image();
            case "progressbar":
                return new ProgressBar();
            case "treeview":
                return new TreeView();
            case "entrygrid":
                return new EntryGrid();
            case "search":
                return new Search();
            default:
                return new Control();
        }
    }

    public static Control createEdit(IDataEntityProperty p) {
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof AmountProp) {
            return new AmountEdit();
        }
        return new FieldEdit();
    }
}
