/*
 * Stands in for the storage SDK's sort order; the symbol is what a request sends.
 */
package com.baidu.solution.pcs.sd.model;

public enum Order {
    ASC("asc"), DESC("desc");

    private final String symbol;

    Order(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
