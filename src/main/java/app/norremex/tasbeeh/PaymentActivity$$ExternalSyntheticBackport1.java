/*
 * Declares an empty public final class; nothing here runs or holds state.
 */
package app.norremex.tasbeeh;

public final class PaymentActivity$$ExternalSyntheticBackport1 {
}
