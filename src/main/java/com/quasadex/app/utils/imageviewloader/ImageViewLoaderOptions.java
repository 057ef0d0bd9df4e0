/*
 * Holds three drawable resource ids that ImageViewLoader shows before loading, while loading and
 * on failure. Builder setters fill its fields and build copies them into a new options object; an
 * id left at 0 means that image is not shown.
 */
package com.quasadex.app.utils.imageviewloader;

public class ImageViewLoaderOptions {
    public int emptyDrawableRes;
    public int loadingDrawableRes;
    public int errorDrawableRes;
    public ImageViewLoaderOptions(Builder builder){
        this.emptyDrawableRes = builder.emptyDrawableRes;
        this.loadingDrawableRes = builder.loadingDrawableRes;
        this.errorDrawableRes = builder.errorDrawableRes;
    }

    public static class Builder{
        private int emptyDrawableRes;
        private int loadingDrawableRes;
        private int errorDrawableRes;

        public Builder(){

        }
        public ImageViewLoaderOptions build(){
            return new ImageViewLoaderOptions(this);
        }
        /**
         * Setters return void, so each is a separate call before build.
         */
        public void setEmptyDrawableRes(int resid){
            this.emptyDrawableRes = resid;
        }
        public void setLoadingDrawableRes(int resid){
            this.loadingDrawableRes = resid;
        }
        public void setErrorDrawableRes(int resid){
            this.errorDrawableRes = resid;
        }
    }
}
