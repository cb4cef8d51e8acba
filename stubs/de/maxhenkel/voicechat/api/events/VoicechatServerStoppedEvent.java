// Stand-in for Simple Voice Chat's VoicechatServerStoppedEvent: the voice server stopped (not cancellable).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class VoicechatServerStoppedEvent extends ServerEvent {
    public VoicechatServerStoppedEvent(VoicechatServerApi api) { super(api); }
    @Override public boolean isCancellable() { return false; }
}
