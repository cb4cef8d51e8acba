// Stand-in for Simple Voice Chat's CreateGroupEvent: a player creating a voice group.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class CreateGroupEvent extends ServerEvent {
    public CreateGroupEvent(VoicechatServerApi api) { super(api); }
}
