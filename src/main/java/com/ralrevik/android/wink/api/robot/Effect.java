/*
 * Represents one robot effect: either a scene of members to act on or a notification sent to a
 * recipient actor. The member methods read and edit the scene's member array and return new lists,
 * so callers can change those lists without touching the scene. createPush builds a push
 * notification addressed to a user.
 */
package com.ralrevik.android.wink.api.robot;

import com.ralrevik.android.wink.api.ApiElement;
import com.ralrevik.android.wink.api.Member;
import com.ralrevik.android.wink.api.Scene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Help with reading/writing robot API json.
 */
public class Effect extends ApiElement {

    public String effect_id;
    public String notification_type;
    public String recipient_actor_type;
    public String recipient_actor_id;
    public String reference_object_type;
    public String reference_object_id;
    public String scene_id;
    public String robot_id;

    public Scene scene;
    public Note note;

    /**
     * Get all members matching the given types
     */
    public final List<Member> getMembersOfTypes(Collection<String> types) {
        // Empty when there is no scene or member array; each member's object_type is tested
        // against types.
        List<Member> members = new ArrayList<Member>();
        // Look for a member of the matching type in the scene
        if (scene != null && scene.members != null) {
            for (Member m : scene.members) {
                if (types.contains(m.object_type)) {
                    members.add(m);
                }
            }
        }
        return members;
    }

    public final List<Member> getMembers() {
        List<Member> members = new ArrayList<Member>();
        if (scene != null && scene.members != null) {
            for (Member m : scene.members) {
                members.add(m);
            }
        }
        return members;
    }

    public final void updateMember(Member member) {
        boolean found = false;
        if (scene != null && scene.members != null) {
            for (int i=0; i<scene.members.length; i++) {
                // Only the first member that Member.matches reports as matching is replaced.
                if (scene.members[i].matches(member)) {
                    found = true;
                    scene.members[i] = member;
                    break;
                }
            }
        }
        if (!found) {
            // A new Scene replaces the current one when the scene or its member array is null, and
            // then putMember adds the member.
            if (scene == null || scene.members == null) {
                scene = new Scene();
            }
            scene.putMember(member);
        }
    }

    /**
     * The recipient actor type is fixed to "user", which is what Robot.findPushEffect looks for.
     */
    public static Effect createPush(String userId) {
        Effect effect = new Effect();
        effect.notification_type = "push";
        effect.recipient_actor_id = userId;
        effect.recipient_actor_type = "user";
        return effect;
    }
}
