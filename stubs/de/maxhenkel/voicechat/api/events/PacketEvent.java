// Stand-in for Simple Voice Chat's PacketEvent: a packet passing through the voice server, with sender and receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.Packet;

public abstract class PacketEvent<P extends Packet> extends ServerEvent {
    private final P packet;
    private final VoicechatConnection sender, receiver;

    protected PacketEvent(VoicechatServerApi api, P packet, VoicechatConnection sender, VoicechatConnection receiver) {
        super(api);
        this.packet = packet;
        this.sender = sender;
        this.receiver = receiver;
    }

    public P getPacket() { return packet; }
    /** Null if no player sent it. */
    public VoicechatConnection getSenderConnection() { return sender; }
    /** Null for microphone packets, which go to the server. */
    public VoicechatConnection getReceiverConnection() { return receiver; }
}
