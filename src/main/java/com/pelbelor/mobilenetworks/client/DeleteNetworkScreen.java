/*
 * Shows a confirmation dialog that deletes a network controlled by a server block only after the
 * player types the word delete. The typed text enables the delete button. A click then sends a
 * ServerNetworkActionPayload carrying the block position, the network id and that text. Cancelling
 * or closing returns to the parent screen.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class DeleteNetworkScreen extends FixedScaleScreen {
    private final BlockPos pos;
    private final MobileNetworkData.ServerNetwork network;
    private final Screen parent;
    private EditBox confirmation;

    public DeleteNetworkScreen(BlockPos pos, MobileNetworkData.ServerNetwork network, Screen parent) {
        super(Component.literal("Eliminar red"));
        this.pos = pos;
        this.network = network;
        this.parent = parent;
    }

    @Override
    protected void initFixed() {
        // Centers the 310 by 184 panel, and renderFixed repeats the same math, so both must change
        // together; on a 400 by 300 screen the panel starts at 45, 58.
        int x = (width - 310) / 2;
        int y = (height - 184) / 2;
        confirmation = new EditBox(font, x + 16, y + 99, 278, 20, Component.literal("Confirmacion"));
        // Six characters is exactly the length of delete, so nothing longer can be typed.
        confirmation.setMaxLength(6);
        addRenderableWidget(confirmation);
        Button delete = addRenderableWidget(Button.builder(Component.literal("Eliminar"), b -> {
            // Checked again on click instead of relying only on the button state set by the
            // responder.
            if (!confirmation.getValue().equals("delete")) {
                return;
            }
            ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(pos, network.id(), 7, confirmation.getValue()));
        }).bounds(x + 161, y + 142, 133, 22).build());
        // The button starts disabled, and the responder enables it only for an exact lowercase
        // match.
        delete.active = false;
        confirmation.setResponder(value -> delete.active = value.equals("delete"));
        addRenderableWidget(Button.builder(Component.literal("Cancelar"), b -> onClose())
                .bounds(x + 16, y + 142, 133, 22).build());
        setInitialFocus(confirmation);
    }

    @Override
    protected void renderFixed(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = (width - 310) / 2;
        int y = (height - 184) / 2;
        g.fill(0, 0, width, height, 0x99000000);
        g.fill(x, y, x + 310, y + 184, 0xFF25282B);
        g.drawCenteredString(font, "Eliminar " + network.name(), x + 155, y + 18, 0xFFF2CECE);
        g.drawString(font, "Se eliminara de todas las antenas.", x + 16, y + 46, 0xFFFFFFFF, false);
        g.drawString(font, "Escribe delete en minusculas:", x + 16, y + 79, 0xFFFFFFFF, false);
        renderWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
