/*
 * The calls a page makes to its LMS: load and save its state, report a score and session time,
 * read and write properties grouped into sections, commit, and exit. Every method may throw
 * IOException or InvocationTargetException. The String constants are field names, and the Integer
 * constants are status codes 0 to 7.
 */
package pl.garrono.lms.client;

import java.io.IOException;
import java.io.InputStream;

public interface RuntimeAPI
{
    String STATUS_NAME = "status";
    String STATUS_MESSAGE_NAME = "statusMessage";
    String STATE_NAME = "state";
    String RESULT_NAME = "result";
    String SESSION_TIME_NAME = "sessionTime";
    String STUDENT_ID_NAME = "studentID";
    String COURSE_ID_NAME = "courseID";
    String SCO_ID_NAME = "scoID";

    /**
     * The status codes are separate objects made with new Integer, so compare them with equals,
     * not ==.
     */
    Integer STATUS_OK = new Integer(0);
    Integer STATUS_BAD_ID = new Integer(1);
    Integer STATUS_ERROR = new Integer(2);
    Integer STATUS_NAMING = new Integer(3);
    Integer STATUS_EJB_CREATE = new Integer(4);
    Integer STATUS_SERVER = new Integer(5);
    Integer STATUS_COMMUNICATION = new Integer(6);
    Integer STATUS_FORMAT = new Integer(7);

    void initFailed();

    InputStream getState()
            throws IOException, java.lang.reflect.InvocationTargetException;


    void setState(byte[] state)
            throws IOException, java.lang.reflect.InvocationTargetException;


    void setScore(String result)
            throws IOException, java.lang.reflect.InvocationTargetException;


    void setSessionTime(long time)
            throws IOException, java.lang.reflect.InvocationTargetException;


    void commit()
            throws IOException, java.lang.reflect.InvocationTargetException;


    void exit()
            throws IOException, java.lang.reflect.InvocationTargetException;


    /**
     * LocalLMS reads this name as "section.name" and returns null when the name has no dot.
     */
    String getProperty(String name)
            throws IOException, java.lang.reflect.InvocationTargetException;


    String getProperty(String section, String name)
            throws IOException, java.lang.reflect.InvocationTargetException;


    void setProperty(String section, String name, String value)
            throws IOException, java.lang.reflect.InvocationTargetException;

}
