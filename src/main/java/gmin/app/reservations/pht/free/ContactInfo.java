package gmin.app.reservations.pht.free;

/**
 * One person to reach about a reservation: the customer (type -1), an alternative contact of the
 * customer (type 2) or the pet's vet (type 1), with a display label, a phone number and an e-mail.
 */
public class ContactInfo {
    private final int type;
    private final String label;
    private final String phone;
    private final String email;

    public ContactInfo(long id, int type, String label, String phone, String email) {
        this.type = type;
        this.label = label;
        this.phone = phone;
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    /** The value dialled or texted: the phone number. */
    public String getValue() {
        return phone;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
