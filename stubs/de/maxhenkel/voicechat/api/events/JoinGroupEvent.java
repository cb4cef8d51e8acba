// Stand-in for Simple Voice Chat's JoinGroupEvent: a player joining a voice group.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class JoinGroupEvent extends ServerEvent {
    private final VoicechatConnection connection;
    private final Group group;

    public JoinGroupEvent(VoicechatServerApi api, VoicechatConnection connection, Group group) {
        super(api);
        this.connection = connection;
        this.group = group;
    }

    public VoicechatConnection getConnection() { return connection; }
    public Group getGroup() { return group; }
}
