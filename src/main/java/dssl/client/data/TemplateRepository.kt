/*
 * Stores and reads templates across two Room tables, with one row per template in templates and
 * one row per template channel in template_channels. Reads join them in memory by fetching each
 * template's channels by its id. Writes split each Template through toModel and hand the pieces to
 * the two DAOs inside runDbTask from BaseRepository.
 */
package dssl.client.data

import dssl.client.db.dao.TemplateChannelsDao
import dssl.client.db.dao.TemplateDao
import dssl.client.restful.Template
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers

class TemplateRepository(
    private val templateDao: TemplateDao,
    private val templateChannelsDao: TemplateChannelsDao
) : BaseRepository() {

    /**
     * The template query runs on the io scheduler, and each template's channels are then fetched
     * with blockingGet inside map. That is one extra query per template, each running on the same
     * io thread.
     */
    fun loadAllTemplates(): Maybe<List<Template>> = templateDao.getAll()
        .subscribeOn(Schedulers.io())
        .map { templateList ->
            templateList.map { templateModel ->
                Template(
                    templateModel,
                    templateChannelsDao.getChannelsForTemplate(templateModel.id).blockingGet()
                )
            }
        }

    fun saveTemplates(templates: List<Template>) {
        runDbTask {
            // toModel yields a pair: first is the template row and second is its channel rows. All
            // template rows are inserted before all channel rows, and both use BaseDao's REPLACE
            // strategy.
            templates.map { it.toModel() }.let {
                templateDao.insert(it.map { it.first })
                templateChannelsDao.insert(it.flatMap { it.second })
            }
        }
    }

    fun saveTemplate(template: Template) {
        runDbTask {
            template.toModel().let {
                templateDao.insert(it.first)
                templateChannelsDao.insert(it.second)
            }
        }
    }

    fun removeTemplate(template: Template) {
        runDbTask {
            // Deletes by localId matched against the templates id column; only the templates table
            // is touched here.
            templateDao.removeTemplate(template.localId)
        }
    }

    fun deleteChannelsFromAllTemplates(channels: List<String>) {
        runDbTask {
            // Drops entries from every template whose channel_id equals one of the given strings.
            templateChannelsDao.removeChannels(channels)
        }
    }

}
