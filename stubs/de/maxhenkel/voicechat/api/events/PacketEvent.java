// Stand-in for Simple Voice Chat's PacketEvent: a packet passing through the voice server, with its sender.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.Packet;

public abstract class PacketEvent<P extends Packet> extends ServerEvent {
    private final P packet;
    private final VoicechatConnection sender;

    protected PacketEvent(VoicechatServerApi api, P packet, VoicechatConnection sender) {
        super(api);
        this.packet = packet;
        this.sender = sender;
    }

    public P getPacket() { return packet; }
    /** Null if no player sent it. */
    public VoicechatConnection getSenderConnection() { return sender; }
}
