package net.norvalix.boulderdash;

/**
 * Menu entry holding an id, its text and whether it can be chosen.
 */
final class JClosure {
     public int id;
     public String label;
     public boolean enabled;

     private final BoulderDashCanvas outer;

     public JClosure(BoulderDashCanvas outer, int id, String label) {
       this.outer = outer;
       this.id = id;
       this.label = label;
       this.enabled = true;
     }

     public JClosure(BoulderDashCanvas outer, int id, String label, boolean enabled) {
       this.outer = outer;
       this.id = id;
       this.label = label;
       this.enabled = enabled;
     }
   }
