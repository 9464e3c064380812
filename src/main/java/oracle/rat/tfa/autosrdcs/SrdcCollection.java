/*
 * Holds a named SRDC definition as two insertion-ordered sets of parameter and component names,
 * and renders it as an XML document through toString. Callers fill the sets through the getters,
 * which return the fields themselves. toString writes the name, then each parameter, then each
 * component, passing every value through esc.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An SRDC definition: name, parameters and components to collect. toString() gives the XML form
 * that SrdcXMLReader reads back.
 */
public class SrdcCollection
{
   private String name;
   /**
    * LinkedHashSet drops duplicate names and keeps first-insertion order, so the XML lists entries
    * in the order they were first added.
    */
   private Set<String> parameters = new LinkedHashSet<String>();
   private Set<String> components = new LinkedHashSet<String>();

   public SrdcCollection(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public Set<String> getParameters()
   {
      return parameters;
   }

   public Set<String> getComponents()
   {
      return components;
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      sb.append("<srdc name=\"").append(esc(name)).append("\">\n");
      for (String p : parameters)
      {
         sb.append("  <parameter name=\"").append(esc(p)).append("\"/>\n");
      }
      for (String c : components)
      {
         sb.append("  <component name=\"").append(esc(c)).append("\"/>\n");
      }
      return sb.append("</srdc>\n").toString();
   }

   private static String esc(String s)
   {
      // The ampersand is replaced first; if it came later, the "&" produced by "&lt;" would itself
      // become "&amp;lt;". Example: a"<b becomes a&quot;&lt;b.
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }
}
