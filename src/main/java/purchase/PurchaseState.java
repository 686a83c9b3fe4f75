/*
 * Contract for a purchase's chosen index, validity, result code and reset.
 */
package purchase;

public interface PurchaseState {
    public void setState(byte state);
    public boolean isValid();
    public byte getResult();
    public void reset();
    public byte getIndex();
}
