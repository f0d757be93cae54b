/*
 * Loads elements whose cloud id is in a given list, returning them mapped by cloud id.
 */
package cz.welrario.pos.synchronize.repository;

import cz.welrario.pos.elements.models.Element;

/**
 * Repository for Element-related database queries used during synchronization.
 */
public class ElementsRepository {

    public java.util.Map<Long, Element> getElementsByCloudIds(java.util.List<Long> cloudIds) {
        if (cloudIds.isEmpty()) {
            return new java.util.HashMap<>();
        }
        // List.toString gives "[1, 2, 3]", which becomes "(1, 2, 3)"; the ids are written into the
        // SQL text instead of being bound as arguments.
        String inClause = cloudIds.toString().replace("[", "(").replace("]", ")");
        java.util.List<Element> elements = new com.activeandroid.query.Select()
                .from(Element.class)
                .where("cloud_id IN " + inClause)
                .execute();

        java.util.Map<Long, Element> map = new java.util.HashMap<>();
        for (Element element : elements) {
            map.put(element.getCloudId(), element);
        }
        return map;
    }
}
