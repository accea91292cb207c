package com.ixvevex.asr.room.repository;

import androidx.lifecycle.LiveData;

import com.ixvevex.asr.App;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.dao.TagDao;
import com.ixvevex.asr.room.entities.Tag;

import java.util.List;

/** The tags stored in the app's database. */
public class TagRepository {

    private final TagDao dao;

    private TagRepository(TagDao dao) {
        this.dao = dao;
    }

    /** A repository over the app's database (Room keeps one DAO per database). */
    public static TagRepository getInstance() {
        return new TagRepository(AppDatabase.getInstance(App.getContext()).tagDao());
    }

    public LiveData<List<Tag>> getTags() {
        return dao.getAll();
    }

    public Tag getTag(long id) {
        return dao.getById(id);
    }

    public Tag findByName(String name) {
        return dao.getByName(name);
    }

    /** Adds a tag with the given name and colour (#RRGGBB); returns its id. */
    public long insert(String name, String color) {
        Tag tag = new Tag();
        tag.name = name;
        tag.color = color;
        tag.id = dao.insert(tag);
        return tag.id;
    }
}
