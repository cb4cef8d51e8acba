// Stand-in for Simple Voice Chat's JoinGroupEvent: a player joining a voice group.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class JoinGroupEvent extends ServerEvent {
    public JoinGroupEvent(VoicechatServerApi api) { super(api); }
}
