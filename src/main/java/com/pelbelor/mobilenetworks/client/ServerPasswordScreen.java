/*
 * Asks the player for a server block's password, either creating one (setup mode, with a confirm
 * field) or entering an existing one. The payload received from the server picks the mode, the
 * labels and the panel height. Pressing the button or Enter sends a `ServerPasswordPayload` with
 * the block position, the mode, the password and the confirmation. The screen does not close
 * itself after submitting; any change depends on what the server does next.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class ServerPasswordScreen extends NoBlurScreen {
    /**
     * Both the target block position and the setup flag are read from this payload every time the
     * screen lays out, draws or submits.
     */
    private final ModNetwork.OpenServerPasswordPayload payload;
    private EditBox passwordBox;
    private EditBox confirmBox;

    public ServerPasswordScreen(ModNetwork.OpenServerPasswordPayload payload) {
        super(Component.literal(payload.setup() ? "Crear contraseña" : "Contraseña"));
        this.payload = payload;
    }

    @Override
    protected void init() {
        int x = panelX(), y = panelY(), w = panelWidth();
        clearWidgets();
        passwordBox = new EditBox(font, x + 22, y + 72, w - 44, 20, Component.literal("Contraseña"));
        passwordBox.setMaxLength(32);
        passwordBox.setHint(Component.literal("Contraseña"));
        // Masking changes only how the text is drawn; `getValue()` still returns the typed
        // characters.
        maskPassword(passwordBox);
        addRenderableWidget(passwordBox);
        // The confirm box is created only in setup mode, so in entry mode `confirmBox` stays null
        // and `submit` relies on that.
        if (payload.setup()) {
            confirmBox = new EditBox(font, x + 22, y + 112, w - 44, 20, Component.literal("Confirmar"));
            confirmBox.setMaxLength(32);
            confirmBox.setHint(Component.literal("Confirmar"));
            maskPassword(confirmBox);
            addRenderableWidget(confirmBox);
        }
        addRenderableWidget(Button.builder(Component.literal(payload.setup() ? "Crear" : "Entrar"), b -> submit()).bounds(x + 22, y + panelHeight() - 42, w - 44, 22).build());
    }

    private void maskPassword(EditBox box) {
        // Each character is drawn as one asterisk, so "abc" shows as "***". The cursor argument is
        // not used.
        box.setFormatter((value, cursor) -> FormattedCharSequence.forward("*".repeat(value.length()), Style.EMPTY));
    }

    private void submit() {
        // Guards against a submit before `init` has built the box, sending an empty password
        // instead of failing.
        String password = passwordBox == null ? "" : passwordBox.getValue();
        // In entry mode there is no confirm box, so the password is sent twice and the pair always
        // matches.
        String confirm = confirmBox == null ? password : confirmBox.getValue();
        ModNetwork.sendToServer(new ModNetwork.ServerPasswordPayload(payload.pos(), payload.setup(), password, confirm));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 257 is GLFW's Enter key code. Returning true consumes the key, so it is not also handled
        // by the focused box or the parent screen.
        if (keyCode == 257) {
            submit();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderPanel(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int x = panelX(), y = panelY(), w = panelWidth();
        guiGraphics.drawCenteredString(font, payload.setup() ? "Crear contraseña" : "Servidor protegido", x + w / 2, y + 22, 0xFFEAF7FF);
        guiGraphics.drawString(font, "Contraseña", x + 22, y + 60, 0xFFB7C1D0, false);
        if (payload.setup()) guiGraphics.drawString(font, "Confirmar", x + 22, y + 100, 0xFFB7C1D0, false);
    }

    private void renderPanel(GuiGraphics guiGraphics) {
        int x = panelX(), y = panelY(), w = panelWidth(), h = panelHeight();
        guiGraphics.fill(0, 0, width, height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF151A22);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xFF222A34);
    }

    private int panelWidth() { return Math.min(280, Math.max(240, width - 24)); }
    /**
     * Setup mode needs the extra 40 px for the confirm row at y+112.
     */
    private int panelHeight() { return payload.setup() ? 190 : 150; }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }
    @Override public boolean isPauseScreen() { return false; }
}
