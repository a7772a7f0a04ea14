package pl.garrono.lms.client;

public interface LMSRuntime
{
   /**
    * Performs system initializations with specified student/course/sco
    * @param id identity holding student, course and sco (i.e. page id)
    */
   RuntimeAPI LMSInitialize(SCOIdentity id);

   RuntimeAPI LMSInitialize(String studentID, String courseID, String scoID);

   /**
    * Identifies one student, course and SCO; the SCO id is the page id.
    */
   static class SCOIdentity
   {
      public SCOIdentity(String studentID, String courseID, String scoID)
      {
         this.studentID = studentID;
         this.courseID = courseID;
         this.scoID = scoID;
      }

      String studentID;
      String courseID;
      String scoID;
   }
}
