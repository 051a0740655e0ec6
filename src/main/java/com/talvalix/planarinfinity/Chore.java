package com.talvalix.planarinfinity;

import java.util.HashMap;

/**
 * A Chore is a callback registered under a class name in a shared map.
 */
class Chore {

    // The callbacks of all chores, keyed by simple class name.
    final static HashMap<String, Callback<? extends Cargo>> choreMap = new HashMap<>();

    /**
     * A Cargo is a container of information passed into a Chore callback.
     */
    interface Cargo { }

    /**
     * Callback for operating a Chore.
     * @param <T> class of passed shipment (Cargo)
     */
    @FunctionalInterface
    interface Callback<T extends Cargo> {
        /**
         * Receives the Cargo given to the chore.
         */
        void run(T transport);
    }

    /**
     * Add a Chore with given caller class and callback.
     * @param sourceSimpleClassName String calling class.
     * @param callback reference to a lambda.
     */
    static void addChore(final String sourceSimpleClassName, Callback<? extends Cargo> callback) {
        // Registering again under the same name replaces the earlier callback.
        choreMap.put(sourceSimpleClassName, callback);
    }

    /**
     * Remove the indicated chore and return its callback.
     * @param sourceSimpleClassName identifies the Chore.
     */
    static Callback<? extends Cargo> removeChore(final String sourceSimpleClassName) {
        // Returns null when no chore is registered under the name.
        Callback<? extends Cargo> chore = choreMap.get(sourceSimpleClassName);
        // Removal is one time, so the chore runs at most once per registration.
        choreMap.remove(sourceSimpleClassName);
        // The map is a plain HashMap, so all calls must come from one thread.
        return chore;
    }

    /**
     * The chore's simple class name identifies it.
     * @return simple name.
     */
    final String getClassName() {
        // Subclasses of different packages with the same simple name share one key.
        return this.getClass().getSimpleName();
    }
}
