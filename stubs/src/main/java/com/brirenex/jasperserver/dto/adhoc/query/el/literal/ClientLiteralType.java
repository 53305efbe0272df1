/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientLiteralType,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.literal;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;

/**
 * Literal kinds by type alias (see JavaAliasConverter).
 */
public enum ClientLiteralType {
    STRING("string"),
    BOOLEAN("boolean"),
    NUMBER("byte", "short", "integer", "long", "float", "double", "decimal", "bigInteger"),
    DATE("date"),
    TIME("time"),
    TIMESTAMP("timestamp");

    private final String[] aliases;

    ClientLiteralType(String... aliases) {
        this.aliases = aliases;
    }

    public static ClientLiteralType fromString(String alias) {
        for (ClientLiteralType type : values()) {
            for (String a : type.aliases) {
                if (a.equals(alias)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown literal type " + alias);
    }

    public ClientLiteral getLiteralInstance() {
        switch (this) {
            case NUMBER:
                return new ClientNumber();
            case DATE:
                return new ClientDate();
            case TIME:
                return new ClientTime();
            case TIMESTAMP:
                return new ClientTimestamp();
            default:
                return new ClientLiteral<Object>();
        }
    }
}
