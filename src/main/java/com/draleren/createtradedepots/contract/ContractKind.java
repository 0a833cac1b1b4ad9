/*
 * Lists the two kinds a contract can be: item fulfillment or salvage lead.
 */
package com.draleren.createtradedepots.contract;

public enum ContractKind {
    ITEM_FULFILLMENT,
    SALVAGE_LEAD
}
