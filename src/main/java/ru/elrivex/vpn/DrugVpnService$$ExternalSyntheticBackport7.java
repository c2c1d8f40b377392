/*
 * Declares an empty final class with no fields or methods.
 */
package ru.elrivex.vpn;

public final /* synthetic */ class DrugVpnService$$ExternalSyntheticBackport7 {
}
