/*
 * Event object that groups an action string, a list of qualified class names, a file path, a
 * project root and the Project, each with a getter and setter and no other logic.
 */
package com.fenbelor.aixcoder.module.common.bus;

import com.intellij.openapi.project.Project;

import java.util.List;

public class BusSendAddImportedClasses {
    String addImportedClassesAction;
    List<String> qualifiedNameList;
    String filePath;

    String projectRoot;

    Project project;

    /**
     * Keeps the caller's list object itself rather than a copy, so any later change the caller
     * makes to it is seen through getQualifiedNameList.
     */
    public BusSendAddImportedClasses(String addImportedClassesAction,List<String> qualifiedNameList, String filePath,String projectRoot,Project project) {
        this.addImportedClassesAction=addImportedClassesAction;
        this.qualifiedNameList = qualifiedNameList;
        this.filePath=filePath;
        this.projectRoot=projectRoot;
        this.project=project;
    }

    public String getAddImportedClassesAction() {
        return addImportedClassesAction;
    }

    public void setAddImportedClassesAction(String addImportedClassesAction) {
        this.addImportedClassesAction = addImportedClassesAction;
    }

    /**
     * Returns the stored list itself, so a receiver that modifies it also changes the event for
     * any other subscriber that reads it afterwards.
     */
    public List<String> getQualifiedNameList() {
        return qualifiedNameList;
    }

    public void setQualifiedNameList(List<String> qualifiedNameList) {
        this.qualifiedNameList = qualifiedNameList;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getProjectRoot() {
        return projectRoot;
    }

    public void setProjectRoot(String projectRoot) {
        this.projectRoot = projectRoot;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
