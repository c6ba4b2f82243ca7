// Stand-in for the maker's database library (com.evvalia.plugins.database): marks a class that builds and uses its tables.
package com.evvalia.plugins.database;

public interface DatabaseConstructor {
}
