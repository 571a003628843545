package com.google.android.gms.location.places;

/**
 * Stand-in for Google Places' AutocompleteFilter.
 */
public class AutocompleteFilter {
    /**
     * Only two of the library's type filters are defined; it also has cities, regions and more.
     */
    public static final int TYPE_FILTER_NONE = 0;
    public static final int TYPE_FILTER_ADDRESS = 2;
    private final String country;
    private final int typeFilter;

    AutocompleteFilter(String country, int typeFilter) {
        this.country = country;
        this.typeFilter = typeFilter;
    }

    public String getCountry() {
        return country;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    public static class Builder {
        private String country;
        private int typeFilter = TYPE_FILTER_NONE;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country, typeFilter);
        }
    }
}
