/*
 * Edits one registered player's phone number and call-time limit, and shows the remaining call
 * time. Each save button sends a PlayerPhoneConfigPayload carrying an action string and a value;
 * update swaps in a fresh payload and rebuilds the widgets through initFixed. Closing goes back to
 * a ServerPlayerScreen built from the same payload.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class PlayerPhoneScreen extends FixedScaleScreen {
    private ModNetwork.OpenServerPlayerPayload payload;
    private EditBox number;
    private EditBox minutes;

    public PlayerPhoneScreen(ModNetwork.OpenServerPlayerPayload payload) {
        super(Component.literal("Numero y llamadas"));
        this.payload = payload;
    }

    boolean matches(UUID id) { return payload.player().id().equals(id); }
    /**
     * Rebuilding discards anything typed but not yet saved.
     */
    void update(ModNetwork.OpenServerPlayerPayload payload) {
        this.payload = payload;
        clearWidgets();
        initFixed();
    }

    @Override protected void initFixed() {
        int x = (width - 330) / 2, y = (height - 260) / 2;
        number = new EditBox(font, x + 18, y + 76, 196, 20, Component.literal("Numero"));
        number.setMaxLength(9);
        // The filter rejects any edit that would leave non-digits or more than nine characters; an
        // empty box is allowed.
        number.setFilter(value -> value.matches("[0-9]{0,9}"));
        number.setValue(payload.player().phoneNumber());
        addRenderableWidget(number);
        addRenderableWidget(Button.builder(Component.literal("Guardar"), b -> send("number", number.getValue())).bounds(x + 222, y + 76, 90, 20).build());
        minutes = new EditBox(font, x + 18, y + 132, 112, 20, Component.literal("Minutos"));
        minutes.setMaxLength(6);
        minutes.setFilter(value -> value.matches("[0-9]{0,6}"));
        // Unlimited plans show an empty box; otherwise seconds are shown as whole minutes, so 90
        // seconds reads as 1.
        minutes.setValue(payload.callPlan().unlimited() ? "" : Integer.toString(payload.callPlan().limitSeconds() / 60));
        addRenderableWidget(minutes);
        addRenderableWidget(Button.builder(Component.literal("Guardar"), b -> {
            // Empty input sends nothing; otherwise minutes become seconds, so "5" sends "300". Six
            // digits at most keeps 999999 * 60 within int range.
            if (!minutes.getValue().isEmpty()) send("limit", Integer.toString(Integer.parseInt(minutes.getValue()) * 60));
        }).bounds(x + 138, y + 132, 80, 20).build());
        // -1 is the value sent for an unlimited limit.
        addRenderableWidget(Button.builder(Component.literal("Ilimitado"), b -> send("limit", "-1")).bounds(x + 226, y + 132, 86, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Volver"), b -> onClose()).bounds(x + 18, y + 220, 294, 22).build());
    }

    private void send(String action, String value) {
        ModNetwork.sendToServer(new PhoneCalls.PlayerPhoneConfigPayload(payload.pos(), payload.player().id(), action, value));
    }

    @Override protected void renderFixed(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = (width - 330) / 2, y = (height - 260) / 2;
        g.fill(0, 0, width, height, 0x99000000);
        g.fill(x, y, x + 330, y + 260, 0xFF25282B);
        g.drawCenteredString(font, payload.player().name(), x + 165, y + 18, 0xFFFFFFFF);
        g.drawString(font, "Numero de telefono", x + 18, y + 60, 0xFFD8E8DE, false);
        g.drawString(font, "Limite de llamadas (minutos)", x + 18, y + 116, 0xFFD8E8DE, false);
        String available = payload.callPlan().unlimited() ? "Ilimitadas" : CallClient.format(payload.callPlan().remainingMillis());
        g.drawString(font, "Disponible: " + available, x + 18, y + 171, 0xFFFFFFFF, false);
        g.drawString(font, "Renovacion conjunta con los mensajes", x + 18, y + 192, 0xFFB4B8B6, false);
        renderWidgets(g, mouseX, mouseY, partialTick);
    }

    /**
     * Returns to the player screen instead of closing, passing this screen's latest payload.
     */
    @Override public void onClose() { minecraft.setScreen(new ServerPlayerScreen(payload)); }
    @Override public boolean isPauseScreen() { return false; }
}
