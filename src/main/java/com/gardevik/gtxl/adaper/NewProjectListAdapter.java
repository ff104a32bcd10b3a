package com.gardevik.gtxl.adaper;

/**
 * The project rows of the project list and the project search: the same rows as
 * ProjectListAdapter (name, type, director with call icon, company, plan date, status, progress).
 */
public class NewProjectListAdapter extends ProjectListAdapter {
}
