// Stand-in for Simple Voice Chat's CreateGroupEvent: a player creating a voice group.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class CreateGroupEvent extends ServerEvent {
    private final VoicechatConnection connection;
    private final Group group;

    public CreateGroupEvent(VoicechatServerApi api, VoicechatConnection connection, Group group) {
        super(api);
        this.connection = connection;
        this.group = group;
    }

    public VoicechatConnection getConnection() { return connection; }
    public Group getGroup() { return group; }
}
