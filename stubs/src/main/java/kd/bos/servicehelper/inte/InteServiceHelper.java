// Stand-in for the host platform's internationalisation service: a user's number and currency formats.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public final class InteServiceHelper {

    private InteServiceHelper() {
    }

    /** The user's formats: every user has the plain default formats here. */
    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }
}
