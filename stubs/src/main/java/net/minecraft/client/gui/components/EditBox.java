/*
 * Stand-in for Minecraft's EditBox (plain stand-in of the host, see README): a text field of at most its maximum length
 * (32 unless set); setting its value (the host's typing) cuts it to that length and tells the responder.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(final Font font, final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (responder != null) {
            responder.accept(this.value);
        }
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setResponder(final Consumer<String> responder) {
        this.responder = responder;
    }
}
