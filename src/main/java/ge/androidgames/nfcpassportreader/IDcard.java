package ge.androidgames.nfcpassportreader;

/**
 * The scanned document as ResultActivity saves it.
 */
public class IDcard {
    public String fullName, firstName, lastName, gender, dateOfBirth, state, city, nationality,
            personalNumber, documentCode, documentNumber, issuer, issuanceDate, dateOfExpiry,
            signatureBase64;
    public byte[] image;
}
