package dssl.client.video;

import dssl.client.restful.Template;

/**
 * What the template sidebar (TemplateItemsPanel) reports to the screen that shows the templates.
 */
public interface VideoSidebarListener {
    void onTemplateEditing(int templateId);
    void onTemplateSelected(Template template);
    void onTemplateRemoved(int templateId);
}
