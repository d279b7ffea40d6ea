package com.valvomex.miner.models;

import java.io.Serializable;

/**
 * A coin as offered by the coin picker: a display name and a code. It travels in intent extras,
 * so two instances are equal when their codes are equal, which lets indexOf find a coin that was
 * read back from an extra.
 */
public class SimpleCurrency implements Serializable {

    private String name;
    private String code;

    public SimpleCurrency(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimpleCurrency)) {
            return false;
        }
        SimpleCurrency other = (SimpleCurrency) o;
        return code == null ? other.code == null : code.equals(other.code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }
}
