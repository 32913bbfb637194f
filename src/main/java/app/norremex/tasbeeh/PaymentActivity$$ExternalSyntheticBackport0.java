/*
 * Declares an empty public final class with no fields, methods or behavior.
 */
package app.norremex.tasbeeh;

public final class PaymentActivity$$ExternalSyntheticBackport0 {
}
