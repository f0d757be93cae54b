/*
 * Pairs a Modifier with the ModifierItemOrder that records it on an order item, if there is one.
 * ModifierMultiplyAdapter treats a non-null order as already selected.
 */
package cz.welrario.pos.modifiers.items.model;

import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierItemOrder;

public class ModifierModel {

    private Modifier modifier;
    /**
     * Null means this modifier is not yet on the item.
     */
    private ModifierItemOrder modifierItemOrder;

    public ModifierModel(Modifier modifier, ModifierItemOrder modifierItemOrder){
        this.modifier = modifier;
        this.modifierItemOrder = modifierItemOrder;
    }

    public Modifier getModifier() {
        return modifier;
    }

    public void setModifier(Modifier modifier) {
        this.modifier = modifier;
    }

    public ModifierItemOrder getModifierItemOrder() {
        return modifierItemOrder;
    }

    public void setModifierItemOrder(ModifierItemOrder modifierItemOrder) {
        this.modifierItemOrder = modifierItemOrder;
    }

}
