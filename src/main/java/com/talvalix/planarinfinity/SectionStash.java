/*
 * Plain holder pairing a database access object and section id with JSON text.
 */
package com.talvalix.planarinfinity;

class SectionStash {
    DataAccessObject dao;
    long sectionId;
    String json;
}
