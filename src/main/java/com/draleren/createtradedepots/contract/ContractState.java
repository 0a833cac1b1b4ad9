/*
 * Lists the five states a contract can be in; slip sync data sends them by enum name.
 */
package com.draleren.createtradedepots.contract;

public enum ContractState {
    AVAILABLE,
    ACCEPTED,
    COMPLETED,
    EXPIRED,
    FAILED
}
