package com.dorlalin.bio.model;

/**
 * One lesson level. lesson_id names the VideoLessons folder that LessonActivity opens.
 */
public class Level {

    private String lessonLevel, lesson_id;

    public Level() {
    }

    public String getLessonLevel() {
        return lessonLevel;
    }

    public void setLessonLevel(String lessonLevel) {
        this.lessonLevel = lessonLevel;
    }

    public String getLesson_id() {
        return lesson_id;
    }

    public void setLesson_id(String lesson_id) {
        this.lesson_id = lesson_id;
    }
}
