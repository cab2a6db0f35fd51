// Stand-in for ASNE (com.github.gorbin.asne, not served; a sign-in service): a person of a social
// network, as the app reads it (a friend's id, name and picture).
package com.github.gorbin.asne.core.persons;

public class SocialPerson {
    public String id;
    public String name;
    public String avatarURL;
}
