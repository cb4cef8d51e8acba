// Stand-in for Simple Voice Chat's ServerEvent: an event raised by the voice server, carrying the server API.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public abstract class ServerEvent extends Event {
    private final VoicechatServerApi api;

    protected ServerEvent(VoicechatServerApi api) { this.api = api; }
    public VoicechatServerApi getVoicechat() { return api; }
}
