/*
 * Builds a header from a workshop's name, mail and phone after collapsing whitespace. An empty
 * name falls back to "ServiceKomp", and the subtitle joins whichever contacts are present with " ·
 * ".
 */
package pl.eltetor.servicekomp;

final class WorkshopHeader {
    static final WorkshopHeader DEFAULT = new WorkshopHeader("", "", "");
    final String title, subtitle;

    WorkshopHeader(String name, String mail, String phone) {
        name = clean(name); mail = clean(mail); phone = clean(phone);
        title = name.isEmpty() ? "ServiceKomp" : name;
        subtitle = mail.isEmpty() ? phone : phone.isEmpty() ? mail : mail + " · " + phone;
    }

    private static String clean(String value) {
        return value == null ? "" : value.replaceAll("[\\s\\p{Z}]+", " ").trim();
    }
}
