/*
 * A menu entry holding an id, a label and an enabled flag; the two-argument constructor makes it
 * enabled.
 */
package net.norvalix.boulderdash;

final class MenuItem {
     public int id;
     public String label;
     public boolean enabled;

     public MenuItem(int id, String label) {
       this.id = id;
       this.label = label;
       this.enabled = true;
     }

     public MenuItem(int id, String label, boolean enabled) {
       this.id = id;
       this.label = label;
       this.enabled = enabled;
     }
   }
