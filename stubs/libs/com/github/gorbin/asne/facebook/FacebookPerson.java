// Stand-in for ASNE (com.github.gorbin.asne, not served; a sign-in service): the signed-in
// Facebook person with the fields the app registers on its server (birthday as MM/dd/yyyy).
package com.github.gorbin.asne.facebook;

import com.github.gorbin.asne.core.persons.SocialPerson;

public class FacebookPerson extends SocialPerson {
    public String email;
    public String firstName;
    public String lastName;
    public String gender;
    public String birthday;
}
