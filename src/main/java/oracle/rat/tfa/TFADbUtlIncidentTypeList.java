/*
 * Holds how one component's error is reported: its incident type and numeric severity, with no
 * setters, so the values never change after construction. readSchedules builds one for each
 * "incident.<component>.<error>" catalogue entry and files it under "component:error".
 */
package oracle.rat.tfa;

/**
 * How an event of a component is reported by telemetry: incident type and severity.
 */
public class TFADbUtlIncidentTypeList
{
   private String incComponent;
   private String incError;
   private String incType;
   private int incSeverity;

   public TFADbUtlIncidentTypeList(String incComponent, String incError, String incType, int incSeverity)
   {
      this.incComponent = incComponent;
      this.incError = incError;
      this.incType = incType;
      this.incSeverity = incSeverity;
   }

   public String getIncComponent()
   {
      return incComponent;
   }

   public String getIncError()
   {
      return incError;
   }

   public String getIncType()
   {
      return incType;
   }

   public int getIncSeverity()
   {
      return incSeverity;
   }
}
